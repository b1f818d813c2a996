package com.bumptech.glide

/** A merged helper chosen by [kind]; kind 2 is the exception mapper of an API client's settings. */
class ApiExceptionMapper(@JvmField val kind: Int)
