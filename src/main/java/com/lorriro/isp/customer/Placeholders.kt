package com.lorriro.isp.customer

import androidx.compose.runtime.Composable

@Composable fun LoginScreen(onLoggedIn: () -> Unit) {}
@Composable fun HomeScreen(act: MainActivity) {}
@Composable fun BillScreen(act: MainActivity) {}
@Composable fun StatusScreen(act: MainActivity) {}
@Composable fun FunScreen(act: MainActivity) {}
@Composable fun SupportScreen(act: MainActivity) {}
@Composable fun TicketScreen(act: MainActivity, id: Int) {}
@Composable fun SettingsScreen(act: MainActivity) {}
@Composable fun FeedScreen(act: MainActivity) {}
