/*
 * Stand-in for the Pix payment server (a payment service that is not rebuilt here): charges kept
 * in memory, served over HTTP on 127.0.0.1.
 *   java stubs/pix/PixServer.java PORT [EXPIRY_SECONDS]
 * POST /pix {"pedido", "tipo_pagamento", "valor"} creates a charge; GET /pix/{txid} reads it;
 * DELETE /pix/{txid} cancels it; POST /pix/{txid}/pagar pays it (the payer's side).
 */
package pix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each charge is kept in the shared cobrancas map under a random 25-character txid. Its status
 * changes only when a request asks for it: ATIVA at creation, REMOVIDA on DELETE, and CONCLUIDA on
 * POST to pagar. The expiracao and criacao values are only reported in the JSON, so no charge
 * lapses with time. A missing or non-positive valor on creation gets a 400.
 */
public class PixServer {

    public static class Cobranca {
        public final String txid = UUID.randomUUID().toString().replace("-", "").substring(0, 25);
        public final double valor;
        public final String qrcode;
        final long criacao = System.currentTimeMillis();
        final int expiracao;
        public volatile String status = "ATIVA";

        Cobranca(double valor, int expiracao) {
            this.valor = valor;
            this.expiracao = expiracao;
            this.qrcode = brCode(txid, valor);
        }

        public String json() {
            return String.format(Locale.ROOT, "{\"txid\":\"%s\",\"qrcode\":\"%s\",\"valor\":%.2f,\"criacao\":%d,"
                    + "\"expiracao\":%d,\"status\":\"%s\"}", txid, qrcode, valor, criacao, expiracao, status);
        }
    }

    public final Map<String, Cobranca> cobrancas = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final int expiracao;

    public PixServer(int porta, int expiracao) throws IOException {
        this.expiracao = expiracao;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        server.createContext("/pix", this::atender);
        server.start();
    }

    public int getPorta() {
        return server.getAddress().getPort();
    }

    public void parar() {
        server.stop(0);
    }

    private void atender(HttpExchange troca) throws IOException {
        String[] partes = troca.getRequestURI().getPath().split("/");
        String metodo = troca.getRequestMethod();
        if (partes.length == 2 && metodo.equals("POST")) {
            String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher valor = Pattern.compile("\"valor\"\\s*:\\s*\"?([-0-9.eE]+)").matcher(corpo);
            double v = valor.find() ? Double.parseDouble(valor.group(1)) : 0;
            if (v <= 0) {
                responder(troca, 400, "{\"erro\":\"Valor da cobrança deve ser maior que zero\"}");
                return;
            }
            Cobranca cobranca = new Cobranca(v, expiracao);
            cobrancas.put(cobranca.txid, cobranca);
            System.out.println("Cobrança criada: " + corpo + " -> " + cobranca.json());
            responder(troca, 201, cobranca.json());
            return;
        }
        Cobranca cobranca = partes.length > 2 ? cobrancas.get(partes[2]) : null;
        if (cobranca == null) {
            responder(troca, 404, "{\"erro\":\"Cobrança não encontrada\"}");
            return;
        }
        if (metodo.equals("DELETE")) {
            cobranca.status = "REMOVIDA";
        } else if (metodo.equals("POST") && partes.length == 4 && partes[3].equals("pagar")) {
            cobranca.status = "CONCLUIDA";
        }
        responder(troca, 200, cobranca.json());
    }

    private static void responder(HttpExchange troca, int codigo, String json) throws IOException {
        byte[] corpo = json.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(codigo, corpo.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(corpo);
        }
    }

    /** Pix copia-e-cola (EMV BR Code) payload for a charge, ending with its CRC16. */
    static String brCode(String txid, double valor) {
        String conta = campo("00", "br.gov.bcb.pix") + campo("25", "127.0.0.1/pix/" + txid);
        String payload = campo("00", "01") + campo("01", "12") + campo("26", conta) + campo("52", "0000")
                + campo("53", "986") + campo("54", String.format(Locale.ROOT, "%.2f", valor)) + campo("58", "BR")
                + campo("59", "LOJA") + campo("60", "SAO PAULO") + campo("62", campo("05", txid)) + "6304";
        return payload + String.format("%04X", crc16(payload.getBytes(StandardCharsets.UTF_8)));
    }

    private static String campo(String id, String valor) {
        return id + String.format("%02d", valor.length()) + valor;
    }

    /** CRC16-CCITT (polynomial 0x1021, initial 0xFFFF), as the BR Code asks. */
    private static int crc16(byte[] dados) {
        int crc = 0xFFFF;
        for (byte b : dados) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    public static void main(String[] args) throws IOException {
        PixServer servidor = new PixServer(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 300);
        System.out.println("Servidor Pix em http://127.0.0.1:" + servidor.getPorta());
    }
}
