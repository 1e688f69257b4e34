// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves as a jar:
// a plain android.app.Activity.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
