/*
 * Starts a one-node Kafka in KRaft mode that keeps all its files in a new temporary directory.
 * start chooses the ports, writes the settings to server.properties in that directory, formats the
 * data directory with StorageTool under a random cluster id, and then starts a KafkaRaftServer
 * built from the same settings. close stops the server, waits for it to finish, and deletes the
 * directory tree. main runs this from the command line until the JVM exits.
 */
package com.gallenia.modules.servers.kafka;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;

/**
 * A single-node KRaft Kafka broker (broker and controller in one) on 127.0.0.1, with its storage
 * formatted in a new temporary directory that {@link #close()} deletes.
 */
public final class KafkaBroker implements AutoCloseable {

    private final KafkaRaftServer _server;
    private final Path _dir;
    private final int _port;

    private KafkaBroker(KafkaRaftServer server, Path dir, int port) {
        _server = server;
        _dir = dir;
        _port = port;
    }

    /**
     * Formats storage and starts the broker.
     * @param port client port on 127.0.0.1; 0 picks a free one.
     */
    public static KafkaBroker start(int port) throws IOException {
        if (port == 0) {
            port = freePort();
        }
        int controllerPort = freePort();
        Path dir = Files.createTempDirectory("kafka-broker");
        Properties props = new Properties();
        props.put("process.roles", "broker,controller");
        props.put("node.id", "1");
        // The "1@" prefix matches node.id, which makes this node the only voter in the quorum.
        props.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
        props.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort);
        props.put("advertised.listeners", "PLAINTEXT://127.0.0.1:" + port);
        props.put("controller.listener.names", "CONTROLLER");
        props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        props.put("log.dirs", dir.resolve("data").toString());
        // The internal topics are set to one replica and a minimum ISR of 1, because only one
        // broker exists to hold them.
        props.put("offsets.topic.replication.factor", "1");
        props.put("offsets.topic.num.partitions", "1");
        props.put("transaction.state.log.replication.factor", "1");
        props.put("transaction.state.log.min.isr", "1");
        props.put("share.coordinator.state.topic.replication.factor", "1");
        props.put("share.coordinator.state.topic.min.isr", "1");
        props.put("group.initial.rebalance.delay.ms", "0");
        // StorageTool's format command reads its settings from a file given with -c, so the
        // properties are saved to disk first.
        File config = dir.resolve("server.properties").toFile();
        try (FileWriter writer = new FileWriter(config)) {
            props.store(writer, null);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The tool's output is captured so that a nonzero exit code can be reported with its text
        // in the IOException.
        int rc = StorageTool.execute(new String[]{"format", "-t", Uuid.randomUuid().toString(), "-c", config.getPath()}, new PrintStream(out));
        if (rc != 0) {
            throw new IOException("Formatting Kafka storage failed: " + out);
        }
        KafkaRaftServer server = new KafkaRaftServer(KafkaConfig.fromProps(props), Time.SYSTEM);
        server.startup();
        return new KafkaBroker(server, dir, port);
    }

    public String bootstrapServers() {
        return "127.0.0.1:" + _port;
    }

    @Override
    public void close() throws IOException {
        // The code waits for shutdown to finish before deleting anything, so Kafka is no longer
        // writing into the directory.
        _server.shutdown();
        _server.awaitShutdown();
        try (Stream<Path> paths = Files.walk(_dir)) {
            // Reverse order puts each child path before its parent, so every directory is already
            // empty when it is deleted.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /**
     * Binding port 0 on loopback makes the OS choose an unused port, and the socket is closed
     * before returning so that Kafka can bind that port.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs a broker until the process is stopped: {@code [port]}, default 9092.
     */
    public static void main(String[] args) throws Exception {
        KafkaBroker broker = start(args.length > 0 ? Integer.parseInt(args[0]) : 9092);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                broker.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Kafka broker listening on " + broker.bootstrapServers());
        // Joining the current thread never returns, which keeps main waiting until the shutdown
        // hook runs.
        Thread.currentThread().join();
    }
}
