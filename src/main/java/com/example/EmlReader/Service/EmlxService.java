/*
 * Delegates EMLX parsing to EmlService, which picks EMLX load options from the file extension; the
 * one-argument overload never sanitizes.
 */
package com.example.EmlReader.Service;

import com.example.EmlReader.dto.PreviewDTO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmlxService {

    @Autowired
    private EmlService emlService;

    public PreviewDTO parseEmlxByPath(String path) {
        return emlService.parseEmlByPath(path, false);
    }

    public PreviewDTO parseEmlxByPath(String path, boolean forceSanitize) {
        return emlService.parseEmlByPath(path, forceSanitize);
    }
}
