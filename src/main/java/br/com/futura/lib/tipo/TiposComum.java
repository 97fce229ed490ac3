/*
 * Holds shared enums; Modulo's ordinal is the value stored in modulo_origem columns.
 */
package br.com.futura.lib.tipo;

public class TiposComum {

    /**
     * Módulo de origem de um registro; a coluna modulo_origem guarda o ordinal.
     */
    public enum Modulo {
        SERVER
    }
}
