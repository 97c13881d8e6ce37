/*
 * Binds a JSON body to SubscriptionRequestModel at POST /generate/subscription. It returns the
 * string produced by Licensing.generateSubscriptionRequest directly as the response body, with no
 * error handling of its own.
 */
package com.example.EmlReader.controller;

import com.example.EmlReader.Model.SubscriptionRequestModel;
import com.example.EmlReader.Service.Licensing;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/generate")
@CrossOrigin(originPatterns = "${app.cors.origin-patterns}")
public class SubscriptionController {

    @Autowired
    private Licensing licensing;

    @PostMapping("/subscription")
    public String generateRequest(@RequestBody SubscriptionRequestModel request) {
        return licensing.generateSubscriptionRequest(request);
    }
}
