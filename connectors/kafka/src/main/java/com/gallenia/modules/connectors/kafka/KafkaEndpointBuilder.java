package com.gallenia.modules.connectors.kafka;

import com.scaleout.client.GridConnection;
import com.scaleout.client.InvocationGridException;
import com.scaleout.client.InvocationGridManager;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.CacheException;
import com.scaleout.client.caching.CacheResponse;
import com.scaleout.client.caching.RequestStatus;
import com.gallenia.modules.common.ConnectionType;
import com.gallenia.modules.common.Constants;
import com.gallenia.modules.common.PassThroughValueDeserializer;
import com.gallenia.modules.common.PassThroughValueSerializer;
import com.gallenia.modules.connectors.common.OperatingSystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for constructing the communication layer between Scaleout and
 * Kafka
 */
public class KafkaEndpointBuilder {

    /**
     * Resolved once at class load; every builder in this JVM starts its grid with the same runtime
     * binary and working directory.
     */
    private static String RUNTIME_BINARY = OperatingSystemUtil.getRuntimeBinary();
    private static String WORKING_DIRECTORY = OperatingSystemUtil.getKafkaPreInstalledInvocationGridWorkingDirectory();
    /**
     * The path is wrapped in escaped quotes so it stays one JVM argument even if the directory
     * contains spaces.
     */
    private static String JVM_FLAGS_LOG4J = "-Dlog4j.configurationFile=\"" + OperatingSystemUtil.getLog4jConfigurationFilePath(OperatingSystemUtil.getKafkaPreInstalledInvocationGridWorkingDirectory()) + "\"";

    private Logger _logger = LogManager.getLogger(KafkaEndpointBuilder.class);

    private GridConnection _gridConnection;
    private List<KafkaTopicConfiguration> _configurations;
    private List<File> _kafkaDependencyFilePaths = new LinkedList<>();
    private String _friendlyName;
    private String _azureConnectionString;
    private Map<String, Object> _properties;
    private ConnectionType _connectionType;

    /**
     * This constructor takes in endpoint properties for configuring an Kafka cluster.
     *
     * @param connection           {@link GridConnection} to the middle-tier that the Kafka connector will connect to as an Invocation Grid.
     * @param friendlyName         A unique name for the Kafka connector.
     * @param kafkaServerProperties Key value pair of custom Kafka configurations.
     */
    public KafkaEndpointBuilder(GridConnection connection, String friendlyName, HashMap<String, Object> kafkaServerProperties) {
        init(connection, friendlyName, kafkaServerProperties);
    }
    /**
     *  This constructor takes in endpoint properties for configuring an Azure Kafka cluster properties.
     * @param connection {@link GridConnection} to the middle tier that the connector will run on.
     * @param friendlyName A unique name for the Azure-Kafka connector.
     * @param azureConnectionString Event Hub connection string.
     * @throws KafkaDeploymentException Thrown when the connection string cannot be parsed.
     */
    public KafkaEndpointBuilder(GridConnection connection, String friendlyName,  String azureConnectionString) throws KafkaDeploymentException {
        init(connection, friendlyName, azureConnectionString);
    }

    /**
     * On-premises setup: the caller's map is stored as given, not copied, so later changes to it
     * show up in build().
     */
    void init(GridConnection connection, String friendlyName, HashMap<String, Object> kafkaServerProperties) {
        _gridConnection = connection;
        _friendlyName = friendlyName;
        _configurations = new LinkedList<>();
        _properties = kafkaServerProperties;
        _connectionType = ConnectionType.OnPremKafka;
    }

    /**
     * This method takes in Azure connection properties and contructs endpoint properties for communicating with
     * an Azure Event Hub Kafka cluster.
     */
    void init(GridConnection connection, String friendlyName,  String azureConnectionString) throws KafkaDeploymentException {
        _gridConnection = connection;
        _friendlyName = friendlyName;
        _azureConnectionString = azureConnectionString;
        _configurations = new LinkedList<>();
        _properties = new HashMap<>();

        var prefix = "Endpoint=sb://";
        var postfix = ".net";

        try {
            int beginIndex = _azureConnectionString.indexOf(prefix) + prefix.length();
            // If ".net" is absent, endIndex is 3, substring throws, and the catch rethrows it as
            // KafkaDeploymentException. A null connection string takes the same path.
            int endIndex = _azureConnectionString.indexOf(postfix) + postfix.length();
            var azureUrl = _azureConnectionString.substring(beginIndex, endIndex);
            _properties.put("bootstrap.servers", String.format("%s:9093", azureUrl));
        } catch (Exception e) {
            throw new KafkaDeploymentException("Invalid Azure-Kafka Connection String.", e);
        }

        // Both keys and values use byte array serializers here; ProducerObserver later replaces
        // the key serializer settings with String ones.
        _properties.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        _properties.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");

        _properties.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        _properties.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        _properties.put("group.id", "ScaleoutKafkaEndpoint");
        _properties.put("security.protocol", "SASL_SSL");
        _properties.put("sasl.mechanism", "PLAIN");
        // Event Hubs takes the literal user name "$ConnectionString" and the whole connection
        // string as the password.
        _properties.put("sasl.jaas.config", String.format("org.apache.kafka.common.security.plain.PlainLoginModule required username=\"$ConnectionString\" password=\"%s\";", _azureConnectionString));
        // The same credentials are also stored as the text of a JAAS file; ProducerObserver writes
        // this text to disk on the connector side.
        _properties.put("jaas.config", createAzureJaasConfigFile(_azureConnectionString));
        // The connection type decides the grid name used in build(), so it must be set on every
        // Azure init path that succeeds.
        _connectionType = ConnectionType.AzureKafka;
    }
    /**
     * This method specifies consumption of a given Kafka topic by a module deployed to the
     * given {@link com.scaleout.client.GridConnection} with name
     * equal to moduleName.
     *
     * @param moduleName           specifies name of module consuming the topic. The module needs to be deployed to the
     *                             Invocation Grid with the GridConnection with name equal to the moduleName.
     * @param consumeTopic Kafka topic name for topic to be consumed by the module.
     * @return an updated KafkaEndpointBuilder with the new topic configured.
     */
    public KafkaEndpointBuilder addTopic(String moduleName, String consumeTopic) {
        _configurations.add(new KafkaTopicConfiguration(moduleName, consumeTopic, null));
        return this;
    }

    /**
     * This method specifies consumption of a given Kafka topic by a module deployed to the
     * given {@link com.scaleout.client.GridConnection} with name
     * equal to moduleName.
     *
     * @param moduleName           specifies name of module consuming the topic. The module needs to be deployed to the
     *                             Invocation Grid with the GridConnection with name equal to the moduleName.
     * @param consumeTopic Kafka topic name for topic to be consumed by the module.
     * @param sourceTopic Base Kafka topic for a given consumed datasource.
     * @return an updated KafkaEndpointBuilder with the new topic consumer configured.
     */
    public KafkaEndpointBuilder addTopic(
            String moduleName,
            String consumeTopic,
            String sourceTopic) {
        _configurations.add(new KafkaTopicConfiguration(moduleName, consumeTopic, sourceTopic));
        return this;
    }

    /**
     * Adds Kafka dependency JAR files as a list of file paths. The Kafka clients JAR, which is a dependency of the
     * Kafka connector module, must be added as a file path in the case of connecting to a pr-installed Kafka cluster on
     * an Invocation Grid.
     * @param kafkaDependencyJarFilePaths files containing Kafka dependencies for a pre installed Kafka cluster.
     * @return an updated KafkaEndpointBuilder with the Kafka dependency jars.
     */
    public KafkaEndpointBuilder addKafkaDependencyJars(List<File> kafkaDependencyJarFilePaths) {
        this._kafkaDependencyFilePaths = kafkaDependencyJarFilePaths;
        return this;
    }

    /**
     * Builds Kafka Connector from the configuration that has been added to this builder.
     * The Connector is deployed to the Invocation Grid named after the friendly name and connection type.
     *
     * @return {@link KafkaEndpoint} for the Kafka connector deployed on the Invocation Grid.
     * @throws KafkaDeploymentException    Thrown if Kafka Connector is not succesfully added.
     * @throws IOException if there is an error reading the jars to add them to the cache, or the location of RUNTIME_BINARY was not found.
     * @throws InvocationGridException if there is an error starting the connector.
     */
    public KafkaEndpoint build() throws KafkaDeploymentException, IOException, InvocationGridException {


        Constants.getConnectorGridName(this._friendlyName, this._connectionType);

        final ConcurrentHashMap<String, String> moduleNameToConsumerTopicMap = new ConcurrentHashMap<>();
        final ConcurrentHashMap<String, String> moduleNameToSourceTopicMap = new ConcurrentHashMap<>();
        // Both maps are keyed by module name, so a module added more than once keeps the consume
        // topic from its last addTopic call and the source topic from the last call that gave one.
        for (KafkaTopicConfiguration ktc : _configurations) {
            moduleNameToConsumerTopicMap.put(ktc.getModuleName(), ktc.getKafkaConsumerTopic());
        }

        for (KafkaTopicConfiguration ktc : _configurations) {
            if (ktc.getKafkaSourceTopic() != null)
                moduleNameToSourceTopicMap.put(ktc.getModuleName(), ktc.getKafkaSourceTopic());
        }

        final List<String> dependencyJarKeys = new LinkedList<>();

        // Jar bytes are stored without conversion through the pass-through serializers, keyed by
        // file name.
        final Cache<String, byte[]> blobCache = new CacheBuilder<>(_gridConnection, "__kafka_dependency_files", String.class)
                .customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer())
                .build();

        for (File jarFilePath : this._kafkaDependencyFilePaths) {
            // A null entry, a missing file, or a name without ".jar" anywhere in it stops the
            // build before anything is deployed.
            if (jarFilePath == null || !jarFilePath.exists() || !jarFilePath.getName().contains(".jar")) {
                throw new IllegalArgumentException("jarFilePath does not exist or is not a JAR");
            }
            try (FileInputStream fis = new FileInputStream(jarFilePath)) {
                byte[] jarAsBlob = fis.readAllBytes();

                // Only the file name is used as the key, so two jars with the same name in
                // different directories overwrite each other.
                CacheResponse<String, byte[]> response = blobCache.addOrUpdate(jarFilePath.getName(), jarAsBlob);
                // Only keys whose store reported added or updated are handed to the connector; any
                // other status leaves that jar out without an error.
                if (response.getStatus() == RequestStatus.ObjectAdded || response.getStatus() == RequestStatus.ObjectUpdated)
                    dependencyJarKeys.add(jarFilePath.getName());
            } catch (FileNotFoundException ex) {
                throw new IllegalArgumentException("jarFilePath " + jarFilePath.getName() + " does not exist.", ex);
            } catch (IOException e) {
                throw new IllegalStateException("Could not read " + jarFilePath.getName(), e);
            } catch (CacheException ex) {
                throw new IllegalStateException("Could not store jar " + jarFilePath.getName(), ex);
            }
        }

        // This connection type comes from whether an Azure string was given, which matches
        // _connectionType set by the init overload that ran.
        var consumerGridMetadata = new KafkaConnectorStartupObject(_friendlyName, _azureConnectionString == null ? ConnectionType.OnPremKafka : ConnectionType.AzureKafka, _properties, moduleNameToConsumerTopicMap, moduleNameToSourceTopicMap, dependencyJarKeys);
        byte[] startupObject = KafkaConnectorStartupObject.toBytes(consumerGridMetadata);

        // The connector JVM gets the log4j file plus the JAAS path; ProducerObserver writes
        // jaas.config to the path named by this system property.
        String javaFlags = KafkaEndpointBuilder.JVM_FLAGS_LOG4J + " -Djava.security.auth.login.config=" + OperatingSystemUtil.getJaasFileLocation();

        // The grid name is built from the friendly name and connection type; the returned endpoint
        // below must use the same pair to reach this grid.
        InvocationGridManager.startPreInstalledInvocationGrid(_gridConnection, Constants.getConnectorGridName(_friendlyName, _connectionType), RUNTIME_BINARY, WORKING_DIRECTORY, "com.gallenia.modules.connectors.kafka.KafkaConnectorMain", javaFlags, startupObject);

        return new KafkaEndpoint(_gridConnection, Constants.getConnectorGridName(_friendlyName, this._connectionType));
    }

    /**
     * Constructs the SASL properties string used by the connector module for configuring the Azure callbacks.
     * @param azureConnectionString Azure Event Hub connection string.
     * @return A correctly formatted JAAS configuration expected by Kafka callbacks.
     */
    private String createAzureJaasConfigFile(String azureConnectionString)
    {
        // Produces a KafkaClient login section whose password is the full connection string; the
        // tab and newline layout is kept as written.
        var builder = new StringBuilder("KafkaClient {\n" +
                "    org.apache.kafka.common.security.plain.PlainLoginModule required\n" +
        "\tusername=\"$ConnectionString\" \n" +
                "\tpassword=\"");

                builder.append(azureConnectionString);
                builder.append("\";\n" +
                "};");

        return builder.toString();
    }

    /**
     * Holds one addTopic call; sourceTopic is null when the two-argument overload was used.
     */
    private static class KafkaTopicConfiguration {
        private String _moduleName;
        private String _consumeTopic;
        private String _sourceTopic;

        KafkaTopicConfiguration(String moduleName, String kafkaConsumeTopic, String kafkaSourceTopic) {
            this._moduleName = moduleName;
            this._consumeTopic = kafkaConsumeTopic;
            this._sourceTopic = kafkaSourceTopic;
        }

        String getModuleName() {
            return _moduleName;
        }

        String getKafkaConsumerTopic() {
            return _consumeTopic;
        }

        String getKafkaSourceTopic() {
            return _sourceTopic;
        }
    }
}
