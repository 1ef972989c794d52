package com.galravex.cloudphone.view

// The SDK's pages' web view is the customer service's web view (JavaScript on, the page's file inputs).
typealias CloudPhoneWebView = com.galravex.customerservice.view.CustomerServiceWebView
