/*
 * A string callback that ignores its argument, visible only inside this file.
 */
package com.dradania.app.ui.screens

private object NoOpStringAction : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
