/*
 * Whether notification permission is undetermined, authorized, or denied.
 */
package com.dradania.app.store

enum class NotificationStatus {
    NOT_DETERMINED,
    AUTHORIZED,
    DENIED,
}
