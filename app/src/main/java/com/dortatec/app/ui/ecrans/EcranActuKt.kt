package com.dortatec.app.ui.ecrans
