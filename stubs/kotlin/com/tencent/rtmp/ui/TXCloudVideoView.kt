// Stand-in for the TRTC engine's video view: wraps the TextureView the engine would render into.
package com.tencent.rtmp.ui

import android.view.TextureView

class TXCloudVideoView(val textureView: TextureView)
