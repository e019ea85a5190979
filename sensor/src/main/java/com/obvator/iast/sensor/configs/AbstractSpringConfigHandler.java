/*
 * Base class for Spring configuration checks that gather misconfiguration keys into one set.
 * processSpringConfigs merges keys from the subclass's general checks with keys found in
 * application config files. Those files are searched in the web app's real root, the classpath and
 * jar contents. Each is loaded as Properties, YAML through the subclass converter, and checked for
 * datasource and MongoDB passwords not written as ENC(...). Because results are sets, a key found
 * in several files appears once. The static BiFunction checks are available to subclasses.
 */
package com.obvator.iast.sensor.configs;

import com.obvator.iast.boot.sensor.util.ObvatorLogger;
import com.obvator.iast.sensor.enums.FrameworkType;
import com.obvator.iast.sensor.servlet.ContextObjectWrapper;
import com.obvator.iast.sensor.util.AcuSensorUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractSpringConfigHandler implements SpringConfigHandler {

    /**
     * The same pattern is handed to all three file searches. A returned file whose name lacks a
     * .yaml, .yml or .properties suffix is later skipped.
     */
    private static final String SPRING_CONFIGS_FILE_REGEX = "(.*)application(.*)[(\\.properties)|(\\.yaml)|(\\.yml)]";
    /**
     * True when both arguments are the same reference, so two nulls match, or when the trimmed
     * value equals the expected text ignoring case; for example, " TRUE " against "true" gives
     * true.
     */
    protected static BiFunction<String, String, Boolean> exactValueCheck = (value, expectedValue) -> (value == expectedValue || (value != null && value.trim().equalsIgnoreCase(expectedValue)));
    /**
     * Compares whether value is empty (null or blank after trimming) with shouldBeEmpty; for
     * example, "  " with true gives true and "x" with true gives false.
     */
    protected static BiFunction<String, Boolean, Boolean> emptyValueCheck = (value, shouldBeEmpty) -> ((value == null || value.trim().isEmpty()) == shouldBeEmpty);
    /**
     * The comparison is strict: value 30 against threshold 30 gives false.
     */
    protected static BiFunction<Long, Long, Boolean> numericGreaterThanCheck = (value, threshold) -> value > threshold;
    /**
     * A null or blank value gives false, so an absent password is never reported. Otherwise the
     * result is true when the whole value fails to match the pattern: "ENC(abc)" gives false and
     * "secret" gives true. The pattern is compiled on every call.
     */
    protected static BiFunction<String, String, Boolean> nonEncryptedContentCheck = (value, encryptionPattern) -> {
        if(value != null && !value.trim().isEmpty()){
            Pattern compiledEncryptionPattern = Pattern.compile(encryptionPattern);
            Matcher encryptedValueMatcher = compiledEncryptionPattern.matcher(value);
            return !encryptedValueMatcher.matches();
        }
        return false;
    };

    @Override
    public Set<String> processSpringConfigs(ContextObjectWrapper ctx){
        Set<String> joinedConfigIssues = new HashSet<>();
        joinedConfigIssues.addAll(processGeneralSpringConfigs(ctx));
        joinedConfigIssues.addAll(processSpringConfigFiles(ctx));
        return joinedConfigIssues;
    }

    /**
     * Process general spring configs
     */
    protected abstract Set<String> processGeneralSpringConfigs(ContextObjectWrapper ctx);

    private Set<String> processSpringConfigFiles(ContextObjectWrapper ctx){
        Set<String> configIssues = new HashSet<>();
        try {
            // Directory and classpath files are read as plain paths, while jar entries are read
            // with isInJarFile true. An exception stops the later steps, but keys already
            // collected are still returned.
            List<File> propertiesFiles = AcuSensorUtils.getFileListInDir(ctx.getRealPath("/"), SPRING_CONFIGS_FILE_REGEX);
            propertiesFiles.addAll(AcuSensorUtils.getFileListInClasspath(SPRING_CONFIGS_FILE_REGEX));
            convertFilesCollectionToConfigIssues(propertiesFiles, configIssues, false);
            Set<File> propertiesFilesInJar = AcuSensorUtils.getFilesFromJar(SPRING_CONFIGS_FILE_REGEX);
            convertFilesCollectionToConfigIssues(propertiesFilesInJar, configIssues, true);
        }catch(Exception ex){
            ObvatorLogger.debug(String.format("Failed to process spring configuration files with error %s", ex.getMessage()));
        }
        return configIssues;
    }

    private void convertFilesCollectionToConfigIssues(Collection<File> propertiesFiles, Set<String> configIssues, boolean isInJarFile){
        for(File propertiesFile : propertiesFiles){
            ObvatorLogger.debug("processing properties file %s", propertiesFile.getName());
            Properties props = null;
            // Files are routed by suffix: .yaml and .yml go to the subclass converter, .properties
            // goes to the shared reader. Any other file, or a null result from either reader, is
            // skipped.
            if(propertiesFile.getName().endsWith(".yaml") || propertiesFile.getName().endsWith(".yml")){
                props = convertYamlFileToProperties(propertiesFile.getAbsolutePath(), isInJarFile);
            }else if (propertiesFile.getName().endsWith(".properties")){
                props = AcuSensorUtils.readPropertiesFromFile(propertiesFile.getAbsolutePath(), isInJarFile);
            }
            if(props != null ){
                configIssues.addAll(processPropertiesForMisconfiguration(props));
            }
        }
    }

    private Set<String> processPropertiesForMisconfiguration(Properties props){
        Set<String> configIssues = new HashSet<>();

        //process spring datasource password
        String springDataSourcePassword = props.getProperty("spring.datasource.password");
        // ENC(...), enc(...) or Enc(...) with at least one character inside counts as encrypted.
        // Any other non-blank password adds the key.
        if(nonEncryptedContentCheck.apply(springDataSourcePassword, "(ENC|enc|Enc)\\(.+\\)")){
            configIssues.add("spring_datasource_creds_stored_in_properties_file");
        }

        //process mongo db password
        String springMongoDBPassword = props.getProperty("spring.data.mongodb.password");
        if(nonEncryptedContentCheck.apply(springMongoDBPassword, "(ENC|enc|Enc)\\(.+\\)")){
            configIssues.add("spring_mongodb_creds_stored_in_properties_file");
        }

        return configIssues;
    }

    /**
     * Process a yaml file and return a properties object
     */
    protected abstract Properties convertYamlFileToProperties(String filePath, boolean isInJarFile);

    @Override
    public FrameworkType getFrameworkType(){
        // Each subclass reports SPRING5 unless it overrides this method.
        return FrameworkType.SPRING5;
    }
}
