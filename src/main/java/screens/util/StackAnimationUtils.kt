/*
 * Maps a stack animation kind and the push-or-pop direction to two q_2 values and passes both to s
 * on the receiver. Push and pop use separate tables. Kinds not listed fall back to q_2.a and q_2.b
 * on pop, and to q_2.c and q_2.d on push.
 */
package screens.util

import androidx.fragment.app.S_2
import com.swmansion.rnscreens.q_2
import com.swmansion.rnscreens.w_2

internal fun S_2.applyStackAnimation(stackAnimation: w_2.d_2, isPop: Boolean) {
  // Left and right slides swap between the tables: a pop of SLIDE_FROM_RIGHT selects w here and y
  // below, which is the same pair as a push of SLIDE_FROM_LEFT.
  val option = if (isPop) {
    when (stackAnimation) {
      w_2.d_2.FADE_FROM_BOTTOM -> q_2.e
      w_2.d_2.FADE -> q_2.f
      w_2.d_2.IOS_FROM_RIGHT -> q_2.p
      w_2.d_2.IOS_FROM_LEFT -> q_2.l
      w_2.d_2.SLIDE_FROM_RIGHT -> q_2.w
      w_2.d_2.SLIDE_FROM_LEFT -> q_2.v
      w_2.d_2.SLIDE_FROM_BOTTOM -> q_2.u
      w_2.d_2.NONE -> q_2.q
      else -> q_2.a
    }
  } else {
    when (stackAnimation) {
      w_2.d_2.FADE_FROM_BOTTOM -> q_2.r
      w_2.d_2.FADE -> q_2.f
      w_2.d_2.IOS_FROM_LEFT -> q_2.i
      w_2.d_2.IOS_FROM_RIGHT -> q_2.m
      w_2.d_2.SLIDE_FROM_LEFT -> q_2.w
      w_2.d_2.SLIDE_FROM_RIGHT -> q_2.v
      w_2.d_2.SLIDE_FROM_BOTTOM -> q_2.t
      w_2.d_2.NONE -> q_2.q
      else -> q_2.c
    }
  }
  // FADE and NONE pick the same values in both directions, g and q here and f and q above, so for
  // them isPop changes nothing.
  val exitAnimation = if (isPop) {
    when (stackAnimation) {
      w_2.d_2.IOS_FROM_RIGHT -> q_2.n
      w_2.d_2.IOS_FROM_LEFT -> q_2.j
      w_2.d_2.SLIDE_FROM_RIGHT -> q_2.y
      w_2.d_2.SLIDE_FROM_LEFT -> q_2.z
      w_2.d_2.SLIDE_FROM_BOTTOM -> q_2.t
      w_2.d_2.FADE_FROM_BOTTOM -> q_2.s
      w_2.d_2.FADE -> q_2.g
      w_2.d_2.NONE -> q_2.q
      else -> q_2.b
    }
  } else {
    when (stackAnimation) {
      w_2.d_2.IOS_FROM_RIGHT -> q_2.o
      w_2.d_2.IOS_FROM_LEFT -> q_2.k
      w_2.d_2.SLIDE_FROM_RIGHT -> q_2.z
      w_2.d_2.SLIDE_FROM_LEFT -> q_2.y
      w_2.d_2.SLIDE_FROM_BOTTOM -> q_2.x
      w_2.d_2.FADE_FROM_BOTTOM -> q_2.h
      w_2.d_2.FADE -> q_2.g
      w_2.d_2.NONE -> q_2.q
      else -> q_2.d
    }
  }
  s(option, exitAnimation)
}
