package com.dorvanix.brand_buzz

import android.app.Activity

// The app's launcher activity, which the alarm notification opens. The app's screens are not part
// of this code.
class MainActivity : Activity()
