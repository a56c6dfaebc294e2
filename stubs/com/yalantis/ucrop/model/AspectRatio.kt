// Stand-in for uCrop's com.yalantis.ucrop.model.AspectRatio: the served uCrop 2.2.0 lacks the API
// MaiaImageEditorModule calls, so this small own implementation takes its place.
package com.yalantis.ucrop.model

/** One crop ratio choice: x:y, with an optional label. */
class AspectRatio(val aspectRatioTitle: String?, val aspectRatioX: Float, val aspectRatioY: Float)
