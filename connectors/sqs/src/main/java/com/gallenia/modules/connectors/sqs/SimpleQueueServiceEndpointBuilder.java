package com.gallenia.modules.connectors.sqs;

import com.scaleout.client.GridConnection;
import com.scaleout.client.InvocationGridManager;
import com.gallenia.modules.common.ConnectionType;
import com.gallenia.modules.common.Constants;
import com.gallenia.modules.connectors.common.OperatingSystemUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The {@link SimpleQueueServiceEndpointBuilder} builds an instance of {@link SimpleQueueServiceEndpoint} that
 * contains an instance of Simple Queue Service Connector to be deployed in the grid
 *
 */
public class SimpleQueueServiceEndpointBuilder {
    /**
     * These are resolved once when the class loads, from the OperatingSystemUtil lookups, and
     * shared by every builder.
     */
    private static String RUNTIME_BINARY = OperatingSystemUtil.getRuntimeBinary();
    private static String WORKING_DIRECTORY = OperatingSystemUtil.getSqsPreInstalledInvocationGridWorkingDirectory();
    /**
     * The path is quoted so the flag stays one argument if the directory contains spaces.
     */
    private static String JVM_FLAGS_LOG4J = "-Dlog4j.configurationFile=\"" + OperatingSystemUtil.getLog4jConfigurationFilePath(OperatingSystemUtil.getSqsPreInstalledInvocationGridWorkingDirectory())+ "\"";

    private Logger _logger = LogManager.getLogger(SimpleQueueServiceEndpointBuilder.class);

    private final GridConnection _gridConnection;
    private final String _friendlyName;
    private final String _awsAccessKey;
    private final String _awsSecretkey;
    private final String _awsQueueRegion;
    private final String _awsQueueUrl;
    private final ConnectionType _connectionType = ConnectionType.SimpleQueueService;

    /**
     * creates instance of {@link SimpleQueueServiceEndpointBuilder} object
     *
     * @param connection Connection object to a ScaleOut grid
     * @param friendlyName Name of the connector instance
     * @param accessKey AWS access key needed to access sqs instance and queue
     * @param secretKey AWS secret key needed to access sqs instance and queue
     * @param queueRegion sqs instance region
     * @param queueUrl url of the queue to be used for connection
     */
    public SimpleQueueServiceEndpointBuilder(GridConnection connection, String friendlyName, String accessKey, String secretKey, String queueRegion, String queueUrl) {
        this._gridConnection = connection;
        this._friendlyName = friendlyName;
        this._awsAccessKey = accessKey;
        this._awsSecretkey = secretKey;
        this._awsQueueRegion = queueRegion;
        this._awsQueueUrl = queueUrl;
    }
    /**
     * This method triggers the building of the Simple Queue Service endpoint, starting the invocation grid
     * that contains an instance of Simple Queue Service connector.
     *
     * @throws SimpleQueueServiceDeploymentException If the endpoint cannot be built or started.
     */
    public SimpleQueueServiceEndpoint build() throws SimpleQueueServiceDeploymentException {
        try {
            SimpleQueueServiceConnectorStartupObject sqsConnectorStartupObject = new SimpleQueueServiceConnectorStartupObject(_friendlyName, _connectionType, _awsAccessKey, _awsSecretkey, _awsQueueRegion, _awsQueueUrl);
            byte[] startupObject= SimpleQueueServiceConnectorStartupObject.toBytes(sqsConnectorStartupObject);
            // Only the log4j configuration flag is passed to the grid's JVM.
            String javaFlags = JVM_FLAGS_LOG4J;

            // The main class is named by string. Renaming or moving
            // SimpleQueueServiceConnectorMain breaks the launch without a compile error.
            InvocationGridManager.startPreInstalledInvocationGrid(_gridConnection, Constants.getConnectorGridName(_friendlyName,_connectionType), RUNTIME_BINARY, WORKING_DIRECTORY, "com.gallenia.modules.connectors.sqs.SimpleQueueServiceConnectorMain", javaFlags, startupObject);
            // The same derived grid name is handed to the endpoint, so teardown shuts down exactly
            // the grid started here.
            return new SimpleQueueServiceEndpoint(_gridConnection, Constants.getConnectorGridName(_friendlyName,_connectionType));
        } catch (Exception e) {
            // Serialization and grid-start failures alike surface as
            // SimpleQueueServiceDeploymentException.
            throw new SimpleQueueServiceDeploymentException(e);
        }

    }
}
