package com.meldeto.ui.Home;

parcelable DynamicItem;
