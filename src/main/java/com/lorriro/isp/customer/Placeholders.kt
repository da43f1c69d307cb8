package com.lorriro.isp.customer

import androidx.compose.runtime.Composable

@Composable fun HomeScreen(act: MainActivity) {}
@Composable fun BillScreen(act: MainActivity) {}
@Composable fun StatusScreen(act: MainActivity) {}
@Composable fun FunScreen(act: MainActivity) {}
@Composable fun FeedScreen(act: MainActivity) {}
