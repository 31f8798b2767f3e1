/*
 * A callback that does nothing, visible only inside this file.
 */
package com.dradania.app.ui.screens

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
