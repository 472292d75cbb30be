package com.meldeto.ui.Home;

parcelable DynamicComment;
