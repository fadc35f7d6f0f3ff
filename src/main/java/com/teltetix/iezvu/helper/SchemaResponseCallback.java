/*
 * Passes a successful advert response to saveStandbyImage, keyed by the device's name; failures
 * are ignored.
 */
package com.teltetix.iezvu.helper;

import app.control.HttpTask;

class SchemaResponseCallback implements HttpTask.HttpTaskCallback {
    final SchemaParamsCallback owner;
    SchemaResponseCallback(SchemaParamsCallback owner)
    {
        this.owner = owner;
    }


    @Override
    public void onResponseReceived(String response) {
        RemoteSchemaHelper.saveStandbyImage(owner.context, response, owner.info.getName());
    }

    @Override
    public void onFailure() {

    }

}
