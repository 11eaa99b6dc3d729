package com.ralsavio.touchpos.ui
