// Stand-in for the New Relic agent's named activity trace.
package com.newrelic.agent.android.activity

class NamedActivity
