package com.intel.context.service;

/**
 * What the service hands a source when it loads it.
 */
public class SourceEngineAccess {
}
