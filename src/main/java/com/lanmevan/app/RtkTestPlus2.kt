/*
 * Function object returning the plain sum of two Int arguments.
 */
package com.lanmevan.app

object RtkTestPlus2 : (Int, Int) -> Int {
    override fun invoke(a: Int, b: Int): Int = (a + b)
}
