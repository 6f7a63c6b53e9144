package com.lanmevan.app.cloud

/** Raised when a cloud operation is used in a build without cloud configuration. */
class CloudNotConfigured : IllegalStateException(
    "Cloud is not configured in this build. Add google-services.json (see docs/FIREBASE_SETUP.md).",
)
