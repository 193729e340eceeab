package com.veltevex.entity
