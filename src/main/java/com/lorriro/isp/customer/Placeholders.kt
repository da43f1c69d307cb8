package com.lorriro.isp.customer

import androidx.compose.runtime.Composable

@Composable fun LoginScreen(onLoggedIn: () -> Unit) {}
@Composable fun SupportScreen(act: MainActivity) {}
@Composable fun TicketScreen(act: MainActivity, id: Int) {}
@Composable fun SettingsScreen(act: MainActivity) {}
@Composable fun MeterScreen(act: MainActivity) {}
@Composable fun DevicesScreen(act: MainActivity) {}
@Composable fun SpeedScreen(act: MainActivity) {}
@Composable fun FixScreen(act: MainActivity, why: String?) {}
