package com.obnerex.community.push

/** Where a push notification comes from. */
sealed class NotificationType {
    object Community : NotificationType()
    object MarketingCloud : NotificationType()
}
