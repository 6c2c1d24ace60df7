package com.seltatra.gaia.client;

import com.seltatra.gaia.remote.BadgerInfo;

interface IBadgerChangeListener {
    void onBadgerChanged(in List<BadgerInfo> list);
}
