package com.pelririo.nelkano.ui.screens.community
