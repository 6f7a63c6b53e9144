package com.lanmevan.app.data.repo
