/*
 * Shared service set by SystemInformationRepository; reading it before then throws.
 */
package com.gallavio.systeminformation.sapi

lateinit var systemInformationService: SystemInformationSapi
