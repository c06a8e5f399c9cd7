package com.torvenia.o2player.providers;

import com.torvenia.o2player.model.ServiceDefinition;

import java.util.List;

/**
 * The cloud's list of music services a speaker may add, as Gson reads it:
 * {"services":[{...}]}, each entry in the field names of ServiceDefinition (serviceId, name,
 * desc, logoUri, provider, authType, endpoint, secureEndpoint, search keys, ...).
 */
public class ServicesListBean {

    /**
     * Null when the reply has no "services" key; addMusicServiceFromCould then adds nothing.
     */
    public List<ServiceDefinition> services;
}
