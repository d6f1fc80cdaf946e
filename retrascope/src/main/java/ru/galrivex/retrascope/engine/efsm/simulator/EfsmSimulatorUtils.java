package ru.galrivex.retrascope.engine.efsm.simulator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmModule;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.Test;
import ru.galrivex.retrascope.result.test.TestModel;
import ru.galrivex.retrascope.result.test.TestVector;
import ru.galrivex.retrascope.result.test.Transaction;
import ru.galrivex.retrascope.util.Log;

/**
 * Runs tests on the EFSMs of a model.
 */
public final class EfsmSimulatorUtils {
  private EfsmSimulatorUtils() {}

  /**
   * Runs every sequence of every test from reset on each non-initial EFSM of the model and returns
   * the transitions each sequence covers (of all the EFSMs together).
   */
  public static Map<Sequence, EfsmTransitionCoverage> collectCoverage(final TestModel testModel,
      final EfsmModel efsmModel) {
    final List<Efsm> efsms = new ArrayList<>();
    for (final Module module : efsmModel.getModules()) {
      // Every top module is cast to EfsmModule, so a module of another type throws
      // ClassCastException.
      efsms.addAll(collectEfsms((EfsmModule) module));
    }

    // Insertion order follows tests, then their sequences, and printEfsmTransitionCoverage numbers
    // sequences in that order. With no EFSMs the map stays empty.
    final Map<Sequence, EfsmTransitionCoverage> coverage = new LinkedHashMap<>();
    for (final Test test : testModel.getTests()) {
      for (final Sequence sequence : test.getSequences()) {
        for (final Efsm efsm : efsms) {
          final EfsmTransitionCoverage efsmCoverage = simulate(efsm, sequence);
          // The first EFSM's coverage becomes the entry and later ones are merged into it. A
          // sequence equal to one met in another test is merged, not added twice.
          if (coverage.containsKey(sequence)) {
            coverage.get(sequence).include(efsmCoverage);
          } else {
            coverage.put(sequence, efsmCoverage);
          }
        }
      }
    }
    return coverage;
  }

  /**
   * The non-initial EFSMs of the module, then those of its nested modules (depth first), in a new
   * list.
   */
  public static List<Efsm> collectEfsms(final EfsmModule module) {
    final List<Efsm> efsms = new ArrayList<>(module.getNonInitialEfsms());
    for (final Module nested : module.getModules()) {
      efsms.addAll(collectEfsms((EfsmModule) nested));
    }
    return efsms;
  }

  /**
   * Each EFSM gets only the values of its own inputs: the simulator drops a transaction that names
   * anything else.
   */
  static EfsmTransitionCoverage simulate(final Efsm efsm, final Sequence sequence) {
    // A fresh simulator per EFSM and sequence keeps the coverage of one run out of another.
    final EfsmSimulator simulator = new EfsmSimulator(efsm);
    simulator.reset();
    for (final TestVector vector : sequence.getVectors()) {
      final List<Transaction> transactions = new ArrayList<>();
      for (final Transaction transaction : vector.getTransactions()) {
        final Map<String, Node> values = transaction.getValues();
        // Without this narrowing the simulator would drop every transaction carrying another
        // EFSM's inputs. A transaction naming none of this EFSM's inputs is still passed, with no
        // values.
        values.keySet().retainAll(efsm.getInputDataTypes().keySet());
        transactions.add(new Transaction(values));
      }
      simulator.setInputValues(transactions);
      simulator.processEvents(vector.getEventList());
    }
    return simulator.getCoverage();
  }

  /**
   * Logs what each sequence covers and what the minimal test keeps.
   */
  public static void printEfsmTransitionCoverage(final Map<Sequence, EfsmTransitionCoverage> coverage,
      final Test minimal) {
    int index = 0;
    for (final Map.Entry<Sequence, EfsmTransitionCoverage> entry : coverage.entrySet()) {
      // The index is the position in map order, not within a test.
      Log.info("Sequence %d (%d vectors%s): %s", index++, entry.getKey().getLength(),
          minimal.getSequences().contains(entry.getKey()) ? ", kept" : "", entry.getValue());
    }
    Log.info("Minimal test: %d of %d sequences", minimal.getSequences().size(), coverage.size());
  }
}
