package com.teltavel.modpixelmon

// Constant for passing mod number in Intent
const val MOD_NUMBER = "com.teltavel.modpixelmon.MOD_NUMBER"
