// Stand-in for Firebase Analytics, which is not served here. The app only declares a field of
// this type; nothing is collected or sent.
package com.google.firebase.analytics;

public class FirebaseAnalytics
{
}
