package taldelio.services;

/**
 * Leser für das Gewicht der Waage; Core hält nur den Typ, die Werte liefert der BalanceReader
 */
public class WeightReader {
}
