// Stand-in for Firebase messaging's entry point (com.google.firebase.Firebase), which no registry
// here serves as a jar: Firebase.messaging is its extension in com.google.firebase.messaging.
package com.google.firebase

object Firebase
