package com.meldeto.ui.activity.album;

parcelable AlbumBean;
