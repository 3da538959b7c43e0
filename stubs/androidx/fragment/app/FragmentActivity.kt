// Stand-in for androidx.fragment (not served here): an Activity whose fragments are found by tag.
package androidx.fragment.app

import android.app.Activity

open class Fragment

class FragmentManager {
  val fragmentsByTag = HashMap<String, Fragment>()

  fun findFragmentByTag(tag: String): Fragment? = fragmentsByTag[tag]
}

open class FragmentActivity : Activity() {
  val supportFragmentManager = FragmentManager()
}
