// Adapter: stands for a Jackson core exception (com.fasterxml.jackson.core.JsonGenerationException) under its shaded name.
package com.a.a.b

typealias S = com.fasterxml.jackson.core.JsonGenerationException
