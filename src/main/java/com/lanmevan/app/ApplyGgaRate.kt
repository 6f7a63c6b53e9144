package com.lanmevan.app

// The GGA output-rate request and its confirmation from GGA arrivals are SurveyViewModel.applyGgaRate
// (SurveyViewModel.2.kt).
