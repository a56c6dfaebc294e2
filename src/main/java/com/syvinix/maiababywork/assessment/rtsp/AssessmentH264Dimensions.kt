/*
 * Width and height in pixels used to build the decoder's video format.
 */
package com.syvinix.maiababywork.assessment.rtsp

data class AssessmentH264Dimensions(val width: Int, val height: Int)
