package com.zenrimex.chat

import android.app.Activity

// PLACEHOLDER so that the skeleton compiles; replaced by the real recorder.
class CircleRecorderActivity : Activity()
