package com.global.sahabatiqro.util

object Constants {
    /**
     * HOME_PAGE and both notification URLs repeat this id as literal text rather than reading
     * APP_ID, so a changed id must be edited into each of them too.
     */
    const val APP_ID = "YOUR_APP_ID"
    const val HOME_PAGE = "https://portal.example/apps/egov/?id_app=YOUR_APP_ID"
    const val BASE_URL = "https://portal.example/apps/egov/"
    const val GET_NOTIFICATION = "https://portal.example/apps/egov/process/notification.php?id_app=YOUR_APP_ID"
    const val GET_NOTIFICATION_COUNT = "https://portal.example/apps/egov/process/notification_count.php?id_app=YOUR_APP_ID"
    const val EXTRA_ID = "extra_id"
    const val EXTRA_URL = "extra_url"
}
