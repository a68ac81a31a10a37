/*
 * Drives Main.main end to end: start() swaps System.in for a pipe and runs main on its own thread,
 * connect() opens loopback sockets that Main accepts as nodes, and type() feeds the answers to its
 * prompts. Each socket test reads the mine command a node receives, answers with a stats line,
 * then joins the thread before checking what Main printed. setUp and tearDown swap System.out for
 * a buffer and back and close every node socket, so one test does not leak into the next. The
 * timeouts make a stalled round fail the test instead of hanging the run.
 */
package com.mycompany.blockchaincontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs Main.main with typed input while sockets on loopback play the nodes. Main's lists are static
 * and its server keeps port 12121 for the life of the JVM, so the lists are cleared between tests.
 */
public class MainTest {

    private final ByteArrayOutputStream Out=new ByteArrayOutputStream();
    private final PrintStream OriginalOut=System.out;
    private final InputStream OriginalIn=System.in;
    /**
     * Every socket connect() opened, kept both for closing in tearDown and as the count that
     * Main.IPs must reach.
     */
    private final ArrayList<Socket> Nodes=new ArrayList<Socket>();
    /**
     * Write end of the pipe that start() installs as System.in; it is null until start() runs, so
     * type() must come after start().
     */
    private PipedOutputStream Keys;

    @Before
    public void setUp()
    {
        // These lists are static in Main, so entries left by an earlier test would change the node
        // count and the expected nodes= fields.
        Main.InputStreams.clear();
        Main.OutputStreams.clear();
        Main.IPs.clear();
        Main.Stats.clear();
        System.setOut(new PrintStream(Out,true));
    }

    @After
    public void tearDown() throws Exception
    {
        System.setOut(OriginalOut);
        System.setIn(OriginalIn);
        for(Socket S:Nodes)
        {
            S.close();
        }
    }

    /** Starts Main.main in its own thread, reading the keys that type() sends. */
    private Thread start() throws Exception
    {
        Keys=new PipedOutputStream();
        System.setIn(new PipedInputStream(Keys));
        // An exception from main is rethrown on this thread, not the test's, so a failing main
        // shows up as a timeout or a failed assertion.
        Thread T=new Thread(() ->
        {
            try
            {
                Main.main(null);
            }
            catch (Exception ex)
            {
                throw new RuntimeException(ex);
            }
        });
        T.start();
        return T;
    }

    private void type(String Lines) throws Exception
    {
        // All lines go in at once; the short strings fit in the pipe's buffer until Main reads
        // each prompt.
        Keys.write(Lines.getBytes());
        Keys.flush();
    }

    /** Connects a node from the given loopback address and waits until Main has added it. */
    private Socket connect(String Address) throws Exception
    {
        // Retries because main starts on another thread, and its server may not be listening yet.
        while(true)
        {
            Socket S=new Socket();
            S.bind(new InetSocketAddress(Address,0));
            try
            {
                S.connect(new InetSocketAddress("127.0.0.1",12121));
                Nodes.add(S);
                // Waits for Main to record the node, so the prompts typed next find every node in
                // the list.
                while(Main.IPs.size()<Nodes.size())
                {
                    Thread.sleep(10);
                }
                return S;
            }
            catch (ConnectException ex)
            {
                S.close(); //The server is not listening yet
                Thread.sleep(10);
            }
        }
    }

    private static BufferedReader reader(Socket S) throws Exception
    {
        return new BufferedReader(new InputStreamReader(S.getInputStream()));
    }

    private static void answer(Socket S,String Stats) throws Exception
    {
        new PrintWriter(S.getOutputStream(),true).println(Stats);
    }

    @Test(timeout=20000)
    public void oneNodeWithDefaultsMinesOneRound() throws Exception
    {
        Thread T=start();
        Socket Node=connect("127.0.0.1");
        type("\n\n\n\n\n\n");
        // With one node the circle has no next node, so nodes= is empty.
        assertEquals("mine nodes= port=13131 BlockSize=8388608 TimeToMine=3200 BlocksToMine=25",reader(Node).readLine());
        answer(Node,"stats of the node");
        T.join();
        assertTrue(Out.toString().contains("Time to mine=3200\n"));
        assertTrue(Out.toString().contains("stats of the node\n"));
    }

    @Test(timeout=20000)
    public void cfSweepSendsOneCommandPerRound() throws Exception
    {
        Thread T=start();
        Socket Node=connect("127.0.0.1");
        // The answers are block size 1048576, 5 blocks, cf from 0.04 to 0.06, and topology 1; each
        // round's TimeToMine falls as cf grows.
        type("1048576\n5\n0.04\n0.06\n1\n\n");
        BufferedReader Br=reader(Node);
        //0.04 plus 0.01 twice is a little over 0.06, and that round must still run
        for(int TimeToMine:new int[]{5000,4000,3333})
        {
            assertEquals("mine nodes= port=13131 BlockSize=1048576 TimeToMine="+TimeToMine+" BlocksToMine=5",Br.readLine());
            answer(Node,"stats");
        }
        T.join();
    }

    @Test(timeout=20000)
    public void circleTellsEachNodeTheNextOneAndPrintsAllStats() throws Exception
    {
        Thread T=start();
        Socket First=connect("127.0.0.1");
        Socket Second=connect("127.0.0.2");
        type("\n\n\n\n\n\n");
        // Each node is told the other's address, which closes a circle of two.
        assertEquals("mine nodes=127.0.0.2 port=13131 BlockSize=8388608 TimeToMine=4800 BlocksToMine=25",reader(First).readLine());
        assertEquals("mine nodes=127.0.0.1 port=13131 BlockSize=8388608 TimeToMine=4800 BlocksToMine=25",reader(Second).readLine());
        answer(First,"stats of the first");
        answer(Second,"stats of the second");
        T.join();
        //Each line is printed when it arrives and again after the round
        List<String> Lines=Arrays.asList(Out.toString().split("\n"));
        assertEquals(2,Collections.frequency(Lines,"stats of the first"));
        assertEquals(2,Collections.frequency(Lines,"stats of the second"));
    }

    @Test(timeout=20000)
    public void noNodeConnectedSendsNothing() throws Exception
    {
        Thread T=start();
        // Main still reads all six prompts when no node is connected, and only then reports it.
        type("\n\n\n\n\n\n");
        T.join();
        assertTrue(Out.toString().contains("No nodes connected\n"));
    }

    @Test(timeout=20000)
    public void otherTopologyIsNotSupported() throws Exception
    {
        Thread T=start();
        Socket Node=connect("127.0.0.1");
        type("\n\n\n\n2\n\n");
        T.join();
        assertTrue(Out.toString().contains("Topology not supported yet\n"));
        // ready() being false shows that no command was written to the node before main returned.
        assertFalse(reader(Node).ready());
    }

    @Test(expected=NumberFormatException.class)
    public void nonNumberAtAPromptStopsMain() throws Exception
    {
        // A fixed input stream is enough here, since Main fails at the first prompt before any
        // node is needed.
        System.setIn(new ByteArrayInputStream("many\n".getBytes()));
        Main.main(null);
    }

    @Test
    public void testingPrintsTimeToMineAtCf001()
    {
        // Testing.test needs neither input nor nodes, so it runs on the test thread.
        Testing.test(null);
        assertEquals("160000\n",Out.toString());
    }
}
