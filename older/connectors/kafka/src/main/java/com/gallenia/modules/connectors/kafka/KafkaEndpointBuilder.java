package com.gallenia.modules.connectors.kafka;

import com.scaleout.client.GridConnection;
import com.scaleout.client.InvocationGridException;
import com.scaleout.client.InvocationGridManager;
import com.gallenia.modules.common.ConnectionType;
import com.gallenia.modules.common.Constants;
import com.gallenia.modules.connectors.common.OperatingSystemUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class used to build a {@link KafkaEndpoint} that will be associated with either an Azure Event Hub or on-premise Kafka instance.
 */
public class KafkaEndpointBuilder {
    /**
     * Computed once at class load from the host operating system and shared by every builder.
     */
    private static String RUNTIME_BINARY = OperatingSystemUtil.getRuntimeBinary();

    private static String WORKING_DIRECTORY = OperatingSystemUtil.getKafkaPreInstalledInvocationGridWorkingDirectory();

    /**
     * The path is quoted so a working directory with spaces stays one argument.
     */
    private static String JVM_FLAGS_LOG4J = "-Dlog4j.configurationFile=\"" + OperatingSystemUtil.getLog4jConfigurationFilePath(OperatingSystemUtil.getKafkaPreInstalledInvocationGridWorkingDirectory()) + "\"";

    private Logger _logger = LogManager.getLogger(KafkaEndpointBuilder.class);
    private GridConnection _gridConnection;
    private List<KafkaTopicConfiguration> _configurations;
    private String _friendlyName;
    private String _azureConnectionString;
    private Map<String, Object> _properties;
    private ConnectionType _connectionType;

    /**
     * Constructor which creates an {@link KafkaEndpoint} that services an on-prem Kafka instance.
     *
     * @param connection           {@link GridConnection} used for this endpoint
     * @param friendlyName         User-provided name for the Endpoint
     * @param kafkaServerProperties Kafka properties used by the connectors of the {@link KafkaEndpoint} created by this builder.
     */
    public KafkaEndpointBuilder(GridConnection connection, String friendlyName, HashMap<String, Object> kafkaServerProperties) {
        init(connection, friendlyName, kafkaServerProperties);
    }

    /**
     * Constructor which creates a {@link KafkaEndpoint} that services an Azure Event Hub.
     *
     * @param connection             {@link GridConnection} used for this endpoint.
     * @param friendlyName           User-provided name for the Endpoint
     * @param azureConnectionString  Connection string used to connect to the Azure Event Hub
     * @throws KafkaDeploymentException If connection string cannot be parsed and an invalid bootstrap server is configured
     */
    public KafkaEndpointBuilder(GridConnection connection, String friendlyName, String azureConnectionString) throws KafkaDeploymentException {
        init(connection, friendlyName, azureConnectionString);
    }

    void init(GridConnection connection, String friendlyName, HashMap<String, Object> kafkaServerProperties) {
        _gridConnection = connection;
        _friendlyName = friendlyName;
        _configurations = new LinkedList<>();
        _properties = kafkaServerProperties;
        _connectionType = ConnectionType.OnPremKafka;
    }

    void init(GridConnection connection, String friendlyName, String azureConnectionString) throws KafkaDeploymentException {
        _gridConnection = connection;
        _friendlyName = friendlyName;
        _azureConnectionString = azureConnectionString;
        _configurations = new LinkedList<>();
        _properties = new HashMap<>();

        String prefix = "Endpoint=sb://";
        String postfix = ".net";
        try {
            int beginIndex = _azureConnectionString.indexOf(prefix) + prefix.length();
            int endIndex = _azureConnectionString.indexOf(postfix) + postfix.length();
            String azureUrl = _azureConnectionString.substring(beginIndex, endIndex);
            _properties.put("bootstrap.servers", String.format("%s:9093", azureUrl));
        } catch (Exception e) {
            throw new KafkaDeploymentException("Invalid Azure-Kafka Connection String.", e);
        }

        _properties.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer"); // hard coded to byte serializer
        _properties.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        _properties.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        _properties.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        _properties.put("group.id", "ScaleoutKafkaEndpoint");

        // These properties below are expected Azure Kafka Properties
        _properties.put("security.protocol","SASL_SSL");
        _properties.put("sasl.mechanism", "PLAIN");
        // The username is the literal "$ConnectionString" and the whole connection string is the
        // password.
        _properties.put("sasl.jaas.config", String.format("org.apache.kafka.common.security.plain.PlainLoginModule required username=\"$ConnectionString\" password=\"%s\";", _azureConnectionString));
        // Holds the JAAS file text itself, not a path.
        _properties.put("jaas.config", createAzureJaasConfigFile(_azureConnectionString));
        _connectionType = ConnectionType.AzureKafka;
    }

    /**
     * Adds a module to this {@link KafkaEndpointBuilder} which will be associated with an Azure Event Hub or an on-premise Kafka queue,
     * depending on how the {@link KafkaEndpointBuilder} was instantiated.
     *
     * @param moduleName            name of the module which is associated with the {@code consumeTopic}.
     * @param consumeTopic         Event Hub/Kafka topic which the module with {@code moduleName} will read from.
     * @return {@link KafkaEndpointBuilder} builder which can be used to add other modules/topic combinations
     */
    public KafkaEndpointBuilder addTopic(String moduleName, String consumeTopic) {
        _configurations.add(new KafkaTopicConfiguration(moduleName, consumeTopic));
        return this;
    }

    /**
     *  Builds a {@link KafkaEndpoint} based off of the modules added to this {@link KafkaEndpointBuilder}.
     *
     * @return the constructed {@link KafkaEndpoint} for this builder
     * @throws KafkaDeploymentException If the Kafka Grid cannot be deployed properly
     * @throws IOException If the startup object cannot be serialized
     * @throws InvocationGridException Invocation Grid cannot be deployed correctly
     */
    public KafkaEndpoint build() throws KafkaDeploymentException, IOException, InvocationGridException {
        Constants.getConnectorGridName(_friendlyName, _connectionType);

        // A module name added twice keeps only its last topic. ConcurrentHashMap throws
        // NullPointerException on a null module name or topic.
        ConcurrentHashMap<String, String> moduleNameToConsumerTopicMap = new ConcurrentHashMap<>();

        for (KafkaTopicConfiguration ktc : _configurations) {
            moduleNameToConsumerTopicMap.put(ktc.getModuleName(), ktc.getKafkaConsumerTopic());
        }
        KafkaConnectorStartupObject consumerGridMetadata;
        consumerGridMetadata = new KafkaConnectorStartupObject(_friendlyName,
                _azureConnectionString == null ? ConnectionType.OnPremKafka : ConnectionType.AzureKafka,
                _properties, moduleNameToConsumerTopicMap);

        byte[] startupObject = KafkaConnectorStartupObject.toBytes(consumerGridMetadata);

        // The JAAS location is passed for both connection types, not only Azure.
        String javaFlags = JVM_FLAGS_LOG4J + " -Djava.security.auth.login.config=" + OperatingSystemUtil.getJaasFileLocation();

        // Starts the grid under the same name the returned endpoint uses. The class-name string
        // must stay in step with KafkaConnectorMain's package and name.
        InvocationGridManager.startPreInstalledInvocationGrid(_gridConnection,
                Constants.getConnectorGridName(_friendlyName, _connectionType),
                RUNTIME_BINARY,
                WORKING_DIRECTORY,
                "com.gallenia.modules.connectors.kafka.KafkaConnectorMain",
                javaFlags,
                startupObject);

        return new KafkaEndpoint(_gridConnection,
                Constants.getConnectorGridName(_friendlyName, _connectionType));
    }

    /**
     * Produces the KafkaClient section of a JAAS file using the same PlainLoginModule credentials
     * as sasl.jaas.config.
     */
    private String createAzureJaasConfigFile(String azureConnectionString) {
        StringBuilder builder = new StringBuilder("KafkaClient {\n" + "    org.apache.kafka.common.security.plain.PlainLoginModule required\n"
                + "\tusername=\"$ConnectionString\" \n" + "\tpassword=\"");
        builder.append(azureConnectionString);
        builder.append("\";\n" + "};");

        return builder.toString();
    }

    private static class KafkaTopicConfiguration {
        private String _moduleName;
        private String _consumeTopic;

        KafkaTopicConfiguration(String moduleName, String kafkaConsumeTopic) {
            _moduleName = moduleName;
            _consumeTopic = kafkaConsumeTopic;
        }

        String getModuleName() {
            return _moduleName;
        }

        String getKafkaConsumerTopic() {
            return _consumeTopic;
        }
    }
}
