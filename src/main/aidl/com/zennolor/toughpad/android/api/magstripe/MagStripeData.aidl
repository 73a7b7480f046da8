package com.zennolor.toughpad.android.api.magstripe;

parcelable MagStripeData;
