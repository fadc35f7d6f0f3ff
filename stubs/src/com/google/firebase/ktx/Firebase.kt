// Stand-in for the Firebase object of com.google.firebase:firebase-common-ktx, which this build does not
// use (firebase-analytics-ktx, its only user here, is not served): the receiver of the ktx extensions.
package com.google.firebase.ktx

object Firebase
