package com.example.EmlReader.Model;

/**
 * Enum for count limit status.
 */
public enum CountLimitStatus {
    /**
     * Same names as ItemStatus, but these carry no numeric codes.
     */
    SUCCESS,
    EXIST,
    FAILED
}
