package com.lanmevan.app.cloud
