package com.meldeto.ui.activity.date;

parcelable EventItem;
