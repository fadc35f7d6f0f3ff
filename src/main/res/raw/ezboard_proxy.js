/* EZBoard pages talk to the app through EZBoardProxy (showProgressBar, dismissProgressBar, endEZBoard);
   the app tells them of role changes through EZBoardJSObject.handleAppRoleChanged(role). */
window.EZBoardJSObject = window.EZBoardJSObject || {
    handleAppRoleChanged: function (role) {
        var event = document.createEvent('Event');
        event.initEvent('ezboardrolechanged', true, true);
        event.role = role;
        document.dispatchEvent(event);
    }
};
