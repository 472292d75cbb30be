package com.meldeto.service.xmpp;

parcelable CwMessage;
