package com.meldeto.ui.activity.calendar;

parcelable AnniItem;
