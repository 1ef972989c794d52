package com.galravex.cloudphone.view

// The cloud phone's start-loading view is the cloud SDK's player loading view.
typealias CustomizeLoadingView = com.sq.sdk.cloudgame.widget.CloudPlayLoadingView
