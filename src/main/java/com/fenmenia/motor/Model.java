package com.fenmenia.motor;

import java.util.Locale;
import java.util.Random;

/**
 * La red neuronal de los bots: 70 entradas (lo que ve un jugador, ver
 * AiUtil.BotMatch.fillFeatures), una capa oculta tanh y 7 salidas tanh.
 *
 * Salidas: [0] va por la pelota (+) o se ubica (-); [1], [2] destino x, y;
 * [3] patea (+) o no (-); [4] es el dueño de la pelota; [5], [6] sin uso.
 */
final class Model {
    static final int INPUTS = 70;
    static final int HIDDEN = 24;
    static final int OUTPUTS = 7;

    final int inputSize;
    final int hiddenSize;
    final int outputSize;
    /** Pesos de la capa oculta, fila por neurona; la última columna es el sesgo. */
    final double[][] hidden;
    /** Pesos de la salida, fila por salida; la última columna es el sesgo. */
    final double[][] output;

    Model(int inputSize, int hiddenSize, int outputSize) {
        this.inputSize = inputSize;
        this.hiddenSize = hiddenSize;
        this.outputSize = outputSize;
        hidden = new double[hiddenSize][inputSize + 1];
        output = new double[outputSize][hiddenSize + 1];
    }

    /** Una red al azar, con pesos chicos (escala 1/raíz de las entradas). */
    static Model random(Random random) {
        Model m = new Model(INPUTS, HIDDEN, OUTPUTS);
        for (double[] row : m.hidden)
            for (int i = 0; i < row.length; i++)
                row[i] = random.nextGaussian() / Math.sqrt(m.inputSize);
        for (double[] row : m.output)
            for (int i = 0; i < row.length; i++)
                row[i] = random.nextGaussian() / Math.sqrt(m.hiddenSize);
        return m;
    }

    Model copy() {
        Model m = new Model(inputSize, hiddenSize, outputSize);
        for (int h = 0; h < hiddenSize; h++)
            System.arraycopy(hidden[h], 0, m.hidden[h], 0, inputSize + 1);
        for (int o = 0; o < outputSize; o++)
            System.arraycopy(output[o], 0, m.output[o], 0, hiddenSize + 1);
        return m;
    }

    /**
     * Calcula las salidas. {@code act} recibe la capa oculta (al menos hiddenSize lugares; los
     * que llaman le pasan inputSize).
     */
    void predict(double[] in, double[] act, double[] out) {
        for (int h = 0; h < hiddenSize; h++) {
            double[] w = hidden[h];
            double s = w[inputSize];
            for (int i = 0; i < inputSize; i++)
                s += w[i] * in[i];
            act[h] = Math.tanh(s);
        }
        for (int o = 0; o < outputSize; o++) {
            double[] w = output[o];
            double s = w[hiddenSize];
            for (int h = 0; h < hiddenSize; h++)
                s += w[h] * act[h];
            out[o] = Math.tanh(s);
        }
    }

    /**
     * Un paso de descenso por gradiente sobre una muestra: error cuadrático sólo en las salidas
     * con {@code mask} en true, multiplicado por {@code weight}. Devuelve el error (sin el peso)
     * antes del paso. {@code grad} es espacio de trabajo para la capa oculta.
     */
    double trainSample(double[] in, double[] target, boolean[] mask, double weight, double rate,
            double[] act, double[] out, double[] grad) {
        predict(in, act, out);
        double err = 0;
        for (int h = 0; h < hiddenSize; h++)
            grad[h] = 0;
        for (int o = 0; o < outputSize; o++) {
            if (!mask[o])
                continue;
            double diff = out[o] - target[o];
            err += diff * diff;
            double delta = weight * diff * (1 - out[o] * out[o]);
            double[] w = output[o];
            for (int h = 0; h < hiddenSize; h++) {
                grad[h] += delta * w[h];
                w[h] -= rate * delta * act[h];
            }
            w[hiddenSize] -= rate * delta;
        }
        for (int h = 0; h < hiddenSize; h++) {
            double delta = grad[h] * (1 - act[h] * act[h]);
            if (delta == 0)
                continue;
            double[] w = hidden[h];
            for (int i = 0; i < inputSize; i++)
                w[i] -= rate * delta * in[i];
            w[inputSize] -= rate * delta;
        }
        return err;
    }

    /** Cada peso cambia con probabilidad {@code chance} por un ruido gaussiano de {@code size}. */
    void mutate(Random random, double chance, double size) {
        for (double[] row : hidden)
            for (int i = 0; i < row.length; i++)
                if (random.nextDouble() < chance)
                    row[i] += random.nextGaussian() * size;
        for (double[] row : output)
            for (int i = 0; i < row.length; i++)
                if (random.nextDouble() < chance)
                    row[i] += random.nextGaussian() * size;
    }

    /** Hijo de dos redes: cada neurona (su fila de pesos entera) sale de uno de los padres. */
    static Model crossover(Model a, Model b, Random random) {
        Model child = a.copy();
        for (int h = 0; h < child.hiddenSize; h++)
            if (random.nextBoolean()) {
                System.arraycopy(b.hidden[h], 0, child.hidden[h], 0, child.inputSize + 1);
                for (int o = 0; o < child.outputSize; o++)
                    child.output[o][h] = b.output[o][h];
            }
        return child;
    }

    /** Una línea: "red entradas ocultas salidas" y todos los pesos. */
    String toText() {
        StringBuilder sb = new StringBuilder("red ").append(inputSize).append(' ')
                .append(hiddenSize).append(' ').append(outputSize);
        for (double[] row : hidden)
            for (double v : row)
                sb.append(' ').append(String.format(Locale.ROOT, "%.6g", v));
        for (double[] row : output)
            for (double v : row)
                sb.append(' ').append(String.format(Locale.ROOT, "%.6g", v));
        return sb.toString();
    }

    /** Lee lo que escribió {@link #toText}. */
    static Model fromText(String line) {
        String[] p = line.trim().split(" ");
        if (!p[0].equals("red"))
            throw new IllegalArgumentException("no es una red: " + p[0]);
        Model m = new Model(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
        int k = 4;
        for (double[] row : m.hidden)
            for (int i = 0; i < row.length; i++)
                row[i] = Double.parseDouble(p[k++]);
        for (double[] row : m.output)
            for (int i = 0; i < row.length; i++)
                row[i] = Double.parseDouble(p[k++]);
        return m;
    }
}
