/*
 * Reads entity metadata from the JPA metamodel and turns each entity into an EntityDto with
 * property details, validation flags and import lists. getEntityList serves the list built by
 * getEntityDtoList through Lazy. generateZip collects API group names from Swagger docket beans
 * and hands them to a Generator writing into an in-memory zip. It then runs that Generator for
 * each listed entity whose name was requested.
 */
package com.prilalix.frame.generate.service.impl;

import com.prilalix.frame.core.utils.CollectionUtils;
import com.prilalix.frame.core.utils.Lazy;
import com.prilalix.frame.doc.service.SwaggerSdk;
import com.prilalix.frame.generate.dto.EntityDto;
import com.prilalix.frame.generate.dto.EntityPropertyDto;
import com.prilalix.frame.generate.service.GeneratorService;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.UndeclaredThrowableException;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.IdentifiableType;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.Type;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class GeneratorServiceImpl implements GeneratorService {

    /**
     * The supplier reads entityManager, so the list must not be built before injection has run.
     */
    private Lazy<List<EntityDto>> list = Lazy.of(this::getEntityDtoList);

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private ApplicationContext context;

    @Override
    public List<EntityDto> getEntityList() {
        return list.get();
    }

    @Override
    public byte[] generateZip(String packageName, List<String> entityNames) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)) {
            // API groups come from the paths of all DocketData beans, deduplicated. A path of
            // length one such as "/" is dropped, and the leading character is cut, so "/admin"
            // becomes "admin".
            List<String> apis = context.getBeansOfType(SwaggerSdk.DocketData.class)
                    .values().stream()
                    .map(SwaggerSdk.DocketData::getPath)
                    .distinct()
                    .filter(it -> it.length() > 1)
                    .map(it -> it.substring(1))
                    .collect(Collectors.toList());
            // With no usable docket paths the groups fall back to admin and user.
            if (apis.isEmpty()) {
                apis = Arrays.asList("admin", "user");
            }
            Generator generator = new Generator(zipOutputStream, packageName, apis);
            // Filtering the entity list, not the requested names, means unknown names are ignored
            // and a name repeated in entityNames still produces its files once.
            getEntityList().stream()
                    .filter(it -> entityNames.contains(it.getName()))
                    .forEach(generator::generatorCode);
        } catch (IOException e) {
            throw new UndeclaredThrowableException(e);
        }
        return outputStream.toByteArray();
    }

    /**
     * Entities are sorted by fully qualified class name so the list order is stable across calls.
     */
    private List<EntityDto> getEntityDtoList() {
        Set<EntityType<?>> entities = entityManager.getMetamodel().getEntities();
        return entities.stream()
                .map(this::toEntityDto)
                .sorted(Comparator.comparing(EntityDto::getFullName))
                .collect(Collectors.toList());
    }

    /**
     * Builds the per-entity model used by the templates. The id class is the simple name of the id
     * type, and comments come from the ApiModel description or are empty.
     */
    private EntityDto toEntityDto(EntityType<?> entityData) {
        EntityDto dto = new EntityDto();
        dto.setClazz(entityData.getJavaType());
        dto.setName(entityData.getName());
        dto.setFullName(entityData.getJavaType().getName());
        dto.setLowerCaseName(firstLowerCase(dto.getName()));
        dto.setIdClass(entityData.getIdType().getJavaType().getSimpleName());
        ApiModel annotation = entityData.getJavaType().getAnnotation(ApiModel.class);
        dto.setComments(annotation == null ? "" : annotation.description());
        dto.setProperties(getProperties(entityData));
        // Only basic properties are kept here; e.g. basic properties id, name and age give
        // retPropertyNames "id,name,age".
        List<EntityPropertyDto> properties = dto.getProperties().stream()
                .filter(EntityPropertyDto::isBasic)
                .collect(Collectors.toList());
        dto.setRetPropertyNames(CollectionUtils.joinToString(properties, ",", "", "", EntityPropertyDto::getName));

        // id, version, createTime and updateTime are left out of the updatable set.
        List<EntityPropertyDto> updateProperties = properties.stream()
                .filter(it -> isNotAutoProperty(it.getName()))
                .collect(Collectors.toList());
        dto.setUpdateProperties(updateProperties);

        // A collection property imports both its own class and its element class.
        List<String> packages = updateProperties.stream()
                .flatMap(it -> it.isGeneric() ? Stream.of(it.getClazz(), it.getGenericClass()) : Stream.of(it.getClazz()))
                .filter(it -> !it.isPrimitive())
                .map(Class::getCanonicalName)
                .filter(it -> !it.startsWith("java.lang"))
                .distinct()
                .collect(Collectors.toList());
        dto.setImportClasses(packages);

        return dto;
    }

    /**
     * Walks from the entity up through each supertype, so subclass attributes come first and
     * inherited ones follow. The LinkedHashSet keeps that order while collecting.
     */
    private List<EntityPropertyDto> getProperties(IdentifiableType<?> entityData) {
        Set<EntityPropertyDto> properties = new LinkedHashSet<>();
        for (IdentifiableType<?> parent = entityData; parent != null; parent = parent.getSupertype()) {
            for (Attribute<?, ?> it : parent.getDeclaredAttributes()) {
                EntityPropertyDto dto = new EntityPropertyDto();
                dto.setName(it.getName());
                dto.setClazz(it.getJavaType());
                dto.setAssociation(it.isAssociation());
                // For collections the type string includes the element, such as "Set<Role>", and
                // basic-ness is judged by the element class rather than the collection class.
                if (it instanceof PluralAttribute) {

                    Type<?> elementType = ((PluralAttribute<?, ?, ?>) it).getElementType();
                    dto.setGenericClass(elementType.getJavaType());
                    dto.setType(dto.getClazz().getSimpleName() + "<" + dto.getGenericClass().getSimpleName() + ">");
                    dto.setGeneric(true);
                    dto.setBasic(isBasic(dto.getGenericClass()));
                } else {
                    dto.setBasic(isBasic(dto.getClazz()));
                    dto.setType(dto.getClazz().getSimpleName());
                }

                // Swagger comments and the NotNull, NotEmpty and NotBlank flags are read only when
                // the attribute maps to a field. For other members those values stay at the DTO's
                // defaults.
                Member javaMember = it.getJavaMember();
                if (javaMember instanceof Field) {
                    Field field = (Field) javaMember;
                    ApiModelProperty apiModelProperty = field.getAnnotation(ApiModelProperty.class);
                    dto.setComments(apiModelProperty == null ? "" : apiModelProperty.value());
                    dto.setNotNull(field.getAnnotation(NotNull.class) != null);
                    dto.setNotEmpty(field.getAnnotation(NotEmpty.class) != null);
                    dto.setNotBlank(field.getAnnotation(NotBlank.class) != null);
                }

                properties.add(dto);
            }
        }
        return new ArrayList<>(properties);
    }

    /**
     * Treats strings, enums, primitives, numbers, date/time types, Boolean and Character as basic;
     * e.g. Integer is basic, an associated entity class is not.
     */
    private boolean isBasic(Class<?> type) {
        return type == String.class || type.isEnum() || type.isPrimitive() || Number.class.isAssignableFrom(type)
                || Temporal.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type)
                || type == Boolean.class || type == Character.class;
    }

    private boolean isNotAutoProperty(String name) {
        return !Objects.equals("id", name) && !Objects.equals("version", name)
                && !Objects.equals("createTime", name) && !Objects.equals("updateTime", name);
    }

    /**
     * Expects a non-empty name, since substring(0, 1) throws on an empty string; "UserRole"
     * becomes "userRole".
     */
    private String firstLowerCase(String name) {
        return name.substring(0, 1).toLowerCase() + name.substring(1);
    }
}
