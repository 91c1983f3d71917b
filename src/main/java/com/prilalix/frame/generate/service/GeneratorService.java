/*
 * Declares the two code-generation operations: listing JPA entities and producing a zip of
 * generated sources.
 */
package com.prilalix.frame.generate.service;

import com.prilalix.frame.generate.dto.EntityDto;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public interface GeneratorService {

    List<EntityDto> getEntityList();

    byte[] generateZip(String packageName, List<String> entityNames);
}
