// Stand-in for com.google.firebase:firebase-analytics-ktx, which no registry serves: Firebase.analytics,
// the app's FirebaseAnalytics (a stand-in too: nothing is sent anywhere).
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance(null)
